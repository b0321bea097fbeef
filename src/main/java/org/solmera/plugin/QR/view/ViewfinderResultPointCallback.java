package org.solmera.plugin.QR.view;

public class ViewfinderResultPointCallback {
}
