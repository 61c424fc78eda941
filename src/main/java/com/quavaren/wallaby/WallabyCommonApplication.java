/*
 * Parses the config.json asset as UTF-8 JSON into an AppConfig when the application is created,
 * and keeps one RegistrationClient for the app's whole lifetime.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.util.Log;

import com.google.gson.JsonParser;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.data.AppConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The application: it reads the app's configuration from the config.json asset and holds the one
 * registration client.
 */
public class WallabyCommonApplication extends Application {

    public AppConfig _appConfig;
    public final RegistrationClient _registrationClient = new RegistrationClient();

    @Override
    public void onCreate() {
        super.onCreate();
        // The reader, and with it the asset stream, is closed whether parsing succeeds or not.
        try (Reader reader = new InputStreamReader(getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            _appConfig = new AppConfig(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            // The error is logged and _appConfig stays null, so getAppConfig returns null.
            Log.e("WallabyCommonApplication", "config.json could not be read", e);
        }
    }

    public AppConfig getAppConfig() {
        return _appConfig;
    }

    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }
}
