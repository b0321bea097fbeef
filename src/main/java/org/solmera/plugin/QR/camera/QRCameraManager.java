package org.solmera.plugin.QR.camera;

public class QRCameraManager {
}
