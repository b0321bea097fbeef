package com.aldemex.plugin.update.manager;

public class UpdateManager {
}
