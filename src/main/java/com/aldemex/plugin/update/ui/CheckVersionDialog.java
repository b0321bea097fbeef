package com.aldemex.plugin.update.ui;

public class CheckVersionDialog {
}
