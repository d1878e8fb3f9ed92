/*
 * Serves as a Keycloak user store backed by an external `pegawai` table, where the `nip` column
 * acts as the username. `getUserByUsername` and `getUserById` read one row and copy its name and a
 * few columns onto a `UserAdapter`. `isValid` checks a typed password against the BCrypt hash in
 * `password_hash`. Each call borrows its own connection from the pool handed in by the factory and
 * returns it when done, so the provider holds no per-request state beyond its constructor
 * arguments.
 */
package kk.kertaskerja;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;

public class KertaskerjaUserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator {

    private static final Logger logger = Logger.getLogger(KertaskerjaUserStorageProviderFactory.class);

    private final KeycloakSession session;
    private final ComponentModel componentModel;
    /**
     * Pool is shared with every other provider built for the same component and is owned and
     * closed by the factory, not by this provider.
     */
    private final HikariDataSource hikariDataSource;

    public KertaskerjaUserStorageProvider(KeycloakSession session, ComponentModel componentModel, HikariDataSource hikariDataSource) {
        this.session = session;
        this.componentModel = componentModel;
        this.hikariDataSource = hikariDataSource;
    }

    /**
     * Nothing to release here: each method returns its connection itself, and the pool outlives
     * this provider.
     */
    @Override
    public void close() {
        // no-op
    }

    @Override
    public UserModel getUserById(RealmModel realmModel, String id) {
        // Federated user ids carry a storage prefix before the external part, e.g.
        // "f:<componentId>:19800101" gives "19800101", which is then looked up as a `nip`.
        String username = StorageId.externalId(id);
        return getUserByUsername(realmModel, username);
    }

    @Override
    public UserModel getUserByUsername(RealmModel realmModel, String username) {
        // Try-with-resources hands the connection back to the pool on every exit, including the
        // early return.
        try (Connection conn = getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM pegawai WHERE nip = ?");
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is used; no row falls through to null, which Keycloak
            // reads as "user not found here".
            if (rs.next()) {
                UserAdapter user = new UserAdapter(session, realmModel, componentModel, username);
                user.setFirstName(rs.getString("nama_pegawai"));
                user.setSingleAttribute("nip", rs.getString("nip"));
                user.setSingleAttribute("kode_opd", rs.getString("kode_opd"));
                user.setSingleAttribute("status_pegawai", rs.getString("status_pegawai"));
                // Every found row is enabled, whatever `status_pegawai` holds.
                user.setEnabled(true);
                return user;
            }
        } catch (SQLException e) {
            // A database failure is logged and then treated like an unknown user by returning
            // null.
            logger.error("Database Error: " + username, e);
        }
        return null;
    }

    @Override
    public UserModel getUserByEmail(RealmModel realmModel, String email) {
        // Email lookup always returns null, so only `nip` lookups can find users in this store.
        return null;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return PasswordCredentialModel.TYPE.equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Claims a password for any user when the type is password; whether the password matches
        // is decided only in `isValid`.
        return supportsCredentialType(credentialType);
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // Only password inputs that carry a raw value as `UserCredentialModel` can be checked
        // against the stored hash.
        if (!supportsCredentialType(input.getType()) || !(input instanceof UserCredentialModel)) {
            return false;
        }

        String rawPassword = ((UserCredentialModel) input).getValue();

        try (Connection conn = getConnection()) {
            PreparedStatement stmt = conn.prepareStatement(
                    "SELECT password_hash FROM pegawai WHERE nip = ?");
            stmt.setString(1, user.getUsername());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                String hashedPassword = rs.getString("password_hash");
                // The verifier reads cost and salt from the stored hash string itself, so hashes
                // of different costs all verify.
                BCrypt.Result result = BCrypt.verifyer().verify(
                        rawPassword.toCharArray(),
                        hashedPassword);
                return result.verified;
            }
        } catch (SQLException e) {
            logger.error("Database Error: ", e);
        }
        // A missing row or a database error both count as a failed login.
        return false;
    }

    private Connection getConnection() throws SQLException {
        return hikariDataSource.getConnection();
    }
}
