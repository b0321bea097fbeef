package com.aldemex.weex.util;

public class VLog {
}
