package com.aldemex.plugin.update.impl;

public interface IUpdatePrompter {
}
