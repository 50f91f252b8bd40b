package online.norvador.app.plugins;

/**
 * The outcome of a push installation deactivation (logout): the generation it left, whether it
 * ran, whether the stored auth credential was deleted, and the installation id and credential
 * read before the generation was bumped.
 */
public final class DeactivationResult {
    public final long generation;
    public final boolean deactivated;
    public final boolean authCredentialDeleted;
    public final String installationId;
    public final String credential;

    public DeactivationResult(long generation, boolean deactivated, boolean authCredentialDeleted,
            String installationId, String credential) {
        this.generation = generation;
        this.deactivated = deactivated;
        this.authCredentialDeleted = authCredentialDeleted;
        this.installationId = installationId;
        this.credential = credential;
    }
}
