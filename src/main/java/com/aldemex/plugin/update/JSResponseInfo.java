package com.aldemex.plugin.update;

public class JSResponseInfo {
}
