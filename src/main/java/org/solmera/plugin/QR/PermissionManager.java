package org.solmera.plugin.QR;

public class PermissionManager {
}
