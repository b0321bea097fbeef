package org.solmera.plugin.QR.decoding;

public class DecodeThread {
}
