package com.aldemex.weex.glide;

public class GlideOptions {
}
