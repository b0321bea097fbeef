package com.aldemex.plugin.update.db;

public class UpdateLocalDao {
}
