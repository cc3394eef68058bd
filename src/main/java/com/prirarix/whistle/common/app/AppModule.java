package com.prirarix.whistle.common.app;

/**
 * The injection module of the application: the provider factories of this package are built
 * from it.
 */
public class AppModule {
}
