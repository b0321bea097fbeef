package com.aldemex.plugin.update.net;

public interface FileCallback {
}
