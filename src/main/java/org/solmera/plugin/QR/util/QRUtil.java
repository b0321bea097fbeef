package org.solmera.plugin.QR.util;

public class QRUtil {
}
