package br.com.briviren.game;

public final class BuildConfig {
}
