/*
 * Builds a new AlertNotifier from five injected dependencies as a Factory. The constructor or
 * create() stores one Provider per constructor argument. Each get() call pulls a fresh value from
 * every provider and passes them in a fixed order to newInstance, which calls the AlertNotifier
 * constructor. Nothing is cached, so every get() yields a separate AlertNotifier.
 */
package app.injection;

import config.Settings;
import di.Factory;
import inject.Provider;
import data.Repository;
import service.NetworkClient;
import service.Storage;

public final class ModelProvider implements Factory<AlertNotifier> {
    private final Provider<Settings> settingsProvider;
    /**
     * Both this field and settingsProvider supply Settings, so they have the same type. Swapping
     * them at a call site still compiles, and only the argument order keeps them apart.
     */
    private final Provider<Settings> preferencesProvider;
    private final Provider<Repository> repositoryProvider;
    private final Provider<NetworkClient> networkProvider;
    private final Provider<Storage> storageProvider;

    public ModelProvider(Provider<Settings> settingsProvider, Provider<Settings> preferencesProvider, Provider<Repository> repositoryProvider, Provider<NetworkClient> networkProvider, Provider<Storage> storageProvider) {
        this.settingsProvider = settingsProvider;
        this.preferencesProvider = preferencesProvider;
        this.repositoryProvider = repositoryProvider;
        this.networkProvider = networkProvider;
        this.storageProvider = storageProvider;
    }

    public static ModelProvider create(Provider<Settings> settingsProvider, Provider<Settings> preferencesProvider, Provider<Repository> repositoryProvider, Provider<NetworkClient> networkProvider, Provider<Storage> storageProvider) {
        return new ModelProvider(settingsProvider, preferencesProvider, repositoryProvider, networkProvider, storageProvider);
    }

    public static AlertNotifier newInstance(Settings settings, Settings preferences, Repository repository, NetworkClient network, Storage storage) {
        return new AlertNotifier(settings, preferences, repository, network, storage);
    }

    @Override
    public AlertNotifier get() {
        // The providers are queried in constructor-argument order, and that order must match
        // AlertNotifier's parameters.
        return newInstance(this.settingsProvider.get(), this.preferencesProvider.get(), this.repositoryProvider.get(), this.networkProvider.get(), this.storageProvider.get());
    }
}
