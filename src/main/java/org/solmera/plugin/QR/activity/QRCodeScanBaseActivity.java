package org.solmera.plugin.QR.activity;

public abstract class QRCodeScanBaseActivity {
}
