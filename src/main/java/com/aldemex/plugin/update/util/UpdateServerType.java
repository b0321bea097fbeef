package com.aldemex.plugin.update.util;

public enum UpdateServerType {
}
