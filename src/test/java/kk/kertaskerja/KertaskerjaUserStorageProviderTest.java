/*
 * Exercises the Kertaskerja user storage provider against an H2 in-memory database seeded per test
 * from the stub schema with one employee row. Each test builds the provider through the factory
 * found by ServiceLoader, with a mocked Keycloak session whose federated storage mock records the
 * attributes the provider writes.
 */
package kk.kertaskerja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.UserStorageProviderFactory;
import org.keycloak.storage.federated.UserFederatedStorageProvider;

public class KertaskerjaUserStorageProviderTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the seeding connection
     * closes, so later connections see the same data.
     */
    private static final String DB_URL = "jdbc:h2:mem:kertaskerja;DB_CLOSE_DELAY=-1";

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserFederatedStorageProvider storage = mock(UserFederatedStorageProvider.class);
    private final ComponentModel model = new ComponentModel();
    private UserStorageProviderFactory<?> factory;
    private KertaskerjaUserStorageProvider provider;

    @Before
    public void setUp() throws Exception {
        try (Connection conn = DriverManager.getConnection(DB_URL, "sa", "")) {
            // Wipes tables left by earlier tests, since the in-memory database outlives each test
            // in the same JVM.
            conn.createStatement().execute("DROP ALL OBJECTS");
            conn.createStatement().execute(new String(Files.readAllBytes(Paths.get("stubs/pegawai.sql"))));
            // Values are positional, so their order must match the column order in the stub
            // script; the tests below read them as nip, name, OPD code, status and password hash.
            PreparedStatement stmt = conn.prepareStatement("INSERT INTO pegawai VALUES (?, ?, ?, ?, ?)");
            stmt.setString(1, "198701012010011001");
            stmt.setString(2, "Budi Santoso");
            stmt.setString(3, "5.01.5.05.0.00.02.0000");
            stmt.setString(4, "PNS");
            stmt.setString(5, BCrypt.withDefaults().hashToString(4, "rahasia".toCharArray()));
            stmt.executeUpdate();
        }
        // Routes the adapter's federated-storage calls to the mock so the verify calls below can
        // observe them.
        when(session.getProvider(UserFederatedStorageProvider.class)).thenReturn(storage);

        model.setId("comp");
        model.getConfig().putSingle(KertaskerjaUserStorageProviderFactory.DB_URL, DB_URL);
        model.getConfig().putSingle(KertaskerjaUserStorageProviderFactory.DB_USER, "sa");
        // Finding the factory by id also checks its service registration; if none matches, factory
        // stays null and creation fails.
        for (UserStorageProviderFactory<?> found : ServiceLoader.load(UserStorageProviderFactory.class)) {
            if (KertaskerjaUserStorageProviderFactory.PROVIDER_ID.equals(found.getId())) {
                factory = found;
            }
        }
        provider = (KertaskerjaUserStorageProvider) factory.create(session, model);
    }

    @After
    public void tearDown() {
        factory.close();
    }

    @Test
    public void looksUpPegawaiByNip() {
        UserModel user = provider.getUserByUsername(realm, "198701012010011001");

        assertEquals("198701012010011001", user.getUsername());
        // Keycloak storage ids join "f", the component id set in setUp, and the username with
        // colons.
        String id = "f:comp:198701012010011001";
        verify(storage).setSingleAttribute(realm, id, "FIRST_NAME", "Budi Santoso");
        verify(storage).setSingleAttribute(realm, id, "nip", "198701012010011001");
        verify(storage).setSingleAttribute(realm, id, "kode_opd", "5.01.5.05.0.00.02.0000");
        verify(storage).setSingleAttribute(realm, id, "status_pegawai", "PNS");
        verify(storage).setSingleAttribute(realm, id, "ENABLED", "true");
        // An unknown nip yields null rather than an exception.
        assertNull(provider.getUserByUsername(realm, "000"));
    }

    @Test
    public void lookupFollowsEditedDbUrl() throws Exception {
        String otherUrl = "jdbc:h2:mem:kertaskerja_baru;DB_CLOSE_DELAY=-1";
        try (Connection conn = DriverManager.getConnection(otherUrl, "sa", "")) {
            conn.createStatement().execute("DROP ALL OBJECTS");
            conn.createStatement().execute(new String(Files.readAllBytes(Paths.get("stubs/pegawai.sql"))));
            // Only nip is filled, so this also shows lookup succeeds when name, code, status and
            // hash are null.
            conn.createStatement().execute("INSERT INTO pegawai (nip) VALUES ('199001012015011002')");
        }
        // Editing the model after setUp checks that a newly created provider reads the current URL
        // rather than one captured earlier.
        model.getConfig().putSingle(KertaskerjaUserStorageProviderFactory.DB_URL, otherUrl);

        provider = (KertaskerjaUserStorageProvider) factory.create(session, model);
        assertNotNull(provider.getUserByUsername(realm, "199001012015011002"));
    }

    @Test
    public void looksUpPegawaiByKeycloakId() {
        UserModel user = provider.getUserById(realm, "f:comp:198701012010011001");

        assertEquals("198701012010011001", user.getUsername());
        assertEquals("f:comp:198701012010011001", user.getId());
    }

    @Test
    public void checksPasswordAgainstBcryptHash() {
        UserModel user = provider.getUserByUsername(realm, "198701012010011001");

        // The stored bcrypt hash is checked against the plaintext: the seeded password passes, a
        // wrong one fails, and OTP is not a supported type.
        assertTrue(provider.isValid(realm, user, UserCredentialModel.password("rahasia")));
        assertFalse(provider.isValid(realm, user, UserCredentialModel.password("salah")));
        assertFalse(provider.supportsCredentialType("otp"));
    }

    @Test
    public void lookupAfterFactoryClosedGivesNoUser() {
        // A provider created before the factory closes answers lookups with null instead of
        // throwing.
        factory.close();

        assertNull(provider.getUserByUsername(realm, "198701012010011001"));
    }
}
