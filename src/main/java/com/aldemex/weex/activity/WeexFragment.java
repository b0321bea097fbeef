package com.aldemex.weex.activity;

public class WeexFragment {
}
