package com.aldemex.weex.adapter;

public class JSExceptionAdapter {
}
