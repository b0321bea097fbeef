package com.aldemex.plugin.update.module;

public class UpdateLocalInfo {
}
