/*
 * Builds providers for the `pegawai` user store and owns their connection pools, keeping one
 * Hikari pool per component id. `create` reuses a component's pool while its URL, user and
 * password still match the component config, and otherwise builds a new pool and closes the one it
 * replaces. Pools are closed when their component is removed (`preRemove`) or when the factory
 * shuts down (`close`). `getConfigProperties` declares the three settings that `create` and
 * `isBuiltFrom` read.
 */
package kk.kertaskerja;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.Config;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

public class KertaskerjaUserStorageProviderFactory implements UserStorageProviderFactory<KertaskerjaUserStorageProvider> {

    public static final String PROVIDER_ID = "kertaskerja-user-storage-provider";
    /**
     * Keyed by component id and touched from concurrent sessions, hence a concurrent map; at most
     * one live pool per component.
     */
    private final Map<String, HikariDataSource> hikariDataSources = new ConcurrentHashMap<>();

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public KertaskerjaUserStorageProvider create(KeycloakSession keycloakSession, ComponentModel componentModel) {
        // Connection pool is created on first use for each component, and again when its database settings change
        HikariDataSource hikariDataSource = hikariDataSources.get(componentModel.getId());
        // Double-checked: the lock-free read serves the common case, and the second check under
        // the lock stops two threads from each building a pool for the same component.
        if (hikariDataSource == null || !isBuiltFrom(hikariDataSource, componentModel)) {
            synchronized (this) {
                hikariDataSource = hikariDataSources.get(componentModel.getId());
                if (hikariDataSource == null || !isBuiltFrom(hikariDataSource, componentModel)) {
                    HikariConfig hikariConfig = new HikariConfig();

                    hikariConfig.setJdbcUrl(componentModel.getConfig().getFirst(DB_URL));
                    hikariConfig.setUsername(componentModel.getConfig().getFirst(DB_USER));
                    hikariConfig.setPassword(componentModel.getConfig().getFirst(DB_PASSWORD));
                    // At most 10 open connections; a caller waits up to 10000 ms, i.e. 10 seconds,
                    // for a free one before `getConnection` throws `SQLException`.
                    hikariConfig.setMaximumPoolSize(10);
                    hikariConfig.setConnectionTimeout(10000);
                    hikariConfig.setPoolName(PROVIDER_ID);

                    hikariDataSource = new HikariDataSource(hikariConfig);
                    // The new pool is published before the old one is closed, so later `create`
                    // calls never receive the closed pool.
                    HikariDataSource oldDataSource = hikariDataSources.put(componentModel.getId(), hikariDataSource);
                    if (oldDataSource != null) {
                        oldDataSource.close();
                    }
                }
            }
        }

        return new KertaskerjaUserStorageProvider(keycloakSession, componentModel, hikariDataSource);
    }

    private static boolean isBuiltFrom(HikariDataSource hikariDataSource, ComponentModel componentModel) {
        // `Objects.equals` tolerates unset (null) settings; a change to any one, e.g. only the
        // password, makes this false and triggers a rebuild.
        return Objects.equals(hikariDataSource.getJdbcUrl(), componentModel.getConfig().getFirst(DB_URL))
            && Objects.equals(hikariDataSource.getUsername(), componentModel.getConfig().getFirst(DB_USER))
            && Objects.equals(hikariDataSource.getPassword(), componentModel.getConfig().getFirst(DB_PASSWORD));
    }

    @Override
    public void init(Config.Scope config) {
        UserStorageProviderFactory.super.init(config);
    }

    @Override
    public void close() {
        for (HikariDataSource hikariDataSource : hikariDataSources.values()) {
            // Skips pools already closed, e.g. the case where a pool was closed during a rebuild.
            if (hikariDataSource != null && !hikariDataSource.isClosed()) {
                hikariDataSource.close();
            }
        }
    }

    @Override
    public void preRemove(KeycloakSession session, RealmModel realm, ComponentModel model) {
        // Removing before closing keeps `create` from handing out the pool while it shuts down.
        HikariDataSource hikariDataSource = hikariDataSources.remove(model.getId());
        if (hikariDataSource != null) {
            hikariDataSource.close();
        }
    }

    @Override
    public String getHelpText() {
        return "User storage provider for Pegawai table in external database via JDBC + HikariCP.";
    }

    /**
     * These keys tie the admin form fields to the values `create` and `isBuiltFrom` read.
     */
    static final String DB_URL = "dbUrl";
    static final String DB_USER = "dbUser";
    static final String DB_PASSWORD = "dbPassword";

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // Arguments per property are name, label, help text, type, default and options; the
        // `PASSWORD` type makes the admin console mask the value.
        return ProviderConfigurationBuilder.create()
            .property(DB_URL, "Database URL", "jdbc:postgresql://localhost:5432/db_name", ProviderConfigProperty.STRING_TYPE, "jdbc:postgresql://localhost:5432/postgres_db", null)
            .property(DB_USER, "Database Username", "e.g postgres", ProviderConfigProperty.STRING_TYPE, "", null)
            .property(DB_PASSWORD, "Database Password", "e.g postgres", ProviderConfigProperty.PASSWORD, "", null)
            .build();
    }

    @Override
    public void validateConfiguration(KeycloakSession session, RealmModel realm, ComponentModel config) throws ComponentValidationException {
        // Only the interface's default validation runs; the database settings are first used when
        // `create` builds a pool.
        UserStorageProviderFactory.super.validateConfiguration(session, realm, config);
    }
}
