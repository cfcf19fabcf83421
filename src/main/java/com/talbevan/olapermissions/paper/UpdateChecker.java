/*
 * Asks Hangar for the latest release of a project off the main thread and hands the version to a
 * consumer. Hangar answers the version as plain text. A failed request logs one warning through
 * the plugin's logger and never calls the consumer.
 */
package com.talbevan.olapermissions.paper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {
    private final JavaPlugin plugin;
    private final String author;
    private final String slug;

    public UpdateChecker(JavaPlugin plugin, String author, String slug) {
        this.plugin = plugin;
        this.author = author;
        this.slug = slug;
    }

    public void getVersion(Consumer<String> consumer) {
        CompletableFuture.runAsync(() -> {
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create("https://hangar.papermc.io/api/v1/projects/" + author + "/" + slug + "/latestrelease"))
                        .timeout(Duration.ofSeconds(10)).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw new IllegalStateException("Hangar answered " + response.statusCode());
                consumer.accept(response.body().trim());
            } catch (Exception e) {
                plugin.getLogger().warning("Unable to check for updates: " + e);
            }
        });
    }
}
