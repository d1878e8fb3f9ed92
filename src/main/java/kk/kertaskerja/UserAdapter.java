/*
 * Keeps the username in this object's own field, while the superclass reads and writes the other
 * user data through Keycloak federated storage for the given session, realm and component.
 */
package kk.kertaskerja;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

public class UserAdapter extends AbstractUserAdapterFederatedStorage {

    private String username;

    // First name, attributes and enabled are kept in Keycloak's federated storage
    public UserAdapter(KeycloakSession session, RealmModel realm, ComponentModel storageProviderModel, String username) {
        super(session, realm, storageProviderModel);
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        // Changes only the in-memory field; nothing is persisted.
        this.username = username;
    }
}
