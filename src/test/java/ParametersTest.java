/*
 * Covers the provider that fills connection settings from an AWS secret. readParameters fetches
 * the secret named by secret-name using the parameters.* region and keys, and applyParameters
 * writes the result into the data source configuration. Other tests check that the provider
 * configuration survives serializeSecrets followed by resolveSecrets. They also check the exact
 * read errors and the auth types and regions listed for the settings sheet.
 */
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.aws.provider.AwsParametersProvider;
import com.renritor.net.aws.provider.AwsParametersProviderConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 12: external connection parameters from AWS Secrets Manager. */
class ParametersTest {
    /**
     * Host, port and user are placeholders that the secret's values must overwrite. The
     * parameters.* entries hold the provider's region, auth type and access keys.
     */
    static final String PARAMETERS = "host=placeholder,port=1,user=nobody,secret-name=prod/db,parameters.region=eu-west-1,"
        + "parameters.authType=Access/secret keys,parameters.awsAccessKey=" + Fixture.KEY + ",parameters.awsSecretKey=" + Fixture.SECRET;

    /**
     * Looks the provider up by id through Host.create and casts it to the concrete type.
     */
    static AwsParametersProvider provider() throws Exception {
        return (AwsParametersProvider) Host.create("aws-parameters-provider-basic");
    }

    @Test
    void parametersReachConnection() throws Exception {
        Host.DataSource ds = Fixture.ds(PARAMETERS);
        // The secret's fields come back as a flat map keyed username, password, host, port and
        // dbname, with the port as the string 5433.
        assertEquals(Map.of("username", "app", "password", "s3cret", "host", "db.internal", "port", "5433", "dbname", "sales"),
            provider().readParameters(Host.MONITOR, ds));
        // Applying maps username to the user name and dbname to the database name, replacing
        // placeholder, 1 and nobody.
        provider().applyParameters(Host.MONITOR, ds);
        assertEquals(List.of("db.internal", "5433", "sales", "app", "s3cret"), List.of(ds.configuration.getHostName(),
            ds.configuration.getHostPort(), ds.configuration.getDatabaseName(), ds.configuration.getUserName(), ds.configuration.getUserPassword()));
    }

    @Test
    void secretsRoundTrip() throws Exception {
        AwsParametersProviderConfiguration configuration = provider().createDefaultConfiguration();
        configuration.setRegion("eu-west-1");
        configuration.setAwsAccessKey("K");
        configuration.setAwsSecretKey("S");
        configuration.setAuthType("Default credentials");
        AwsParametersProviderConfiguration copy = provider().createDefaultConfiguration();
        // Only what serializeSecrets emits reaches the copy, so all four fields must be part of
        // the serialized payload.
        copy.resolveSecrets(configuration.serializeSecrets());
        assertEquals(List.of("eu-west-1", "K", "S", "Default credentials"), List.of(copy.getRegion(), copy.getAwsAccessKey(), copy.getAwsSecretKey(), copy.getAuthType()));
        // A fresh configuration starts as global, and the setter turns that off.
        assertTrue(copy.isGlobalConfiguration());
        copy.setGlobalConfiguration(false);
        assertFalse(copy.isGlobalConfiguration());
    }

    @Test
    void parameterErrors() throws Exception {
        // Without a secret-name entry the provider has nothing to read, so it returns null rather
        // than failing.
        assertNull(provider().readParameters(Host.MONITOR, Fixture.ds("host=h")));
        // Renaming parameters.region hides the region, and a missing region counts as unconfigured
        // credentials.
        assertEquals("AWS credentials are not configured", Fixture.error(() -> provider().readParameters(Host.MONITOR, Fixture.ds(PARAMETERS.replace("parameters.region", "x")))));
        Host.DataSource ds = Fixture.ds(PARAMETERS);
        // Swaps in an unknown secret name while keeping the configured secrets, so only the lookup
        // fails. The service's message follows the provider's own prefix.
        ds.external = new DBPDatasourceExternalParameters("prod/unknown", ds.external.getConfigurationSecrets());
        assertTrue(Fixture.error(() -> provider().readParameters(Host.MONITOR, ds)).startsWith("Error reading AWS secret: Secrets Manager can't find the specified secret."));
    }

    @Test
    void configurationSheet() throws Exception {
        AwsParametersProviderConfiguration configuration = provider().createDefaultConfiguration();
        assertEquals("Access/secret keys", configuration.getAuthType());
        // Setting session credentials alone leaves the reported auth type unchanged. It switches
        // only after setMode(true, false) below, and the finally block restores the default mode
        // for later tests.
        configuration.getCredentials().setSessionCredentials(true);
        assertEquals("Access/secret keys", configuration.getAuthType());
        DBWorkbench.getPlatform().getApplication().setMode(true, false);
        try {
            assertEquals("Session credentials", configuration.getAuthType());
        } finally {
            DBWorkbench.getPlatform().getApplication().setMode(false, false);
        }
        // The sheet offers two auth types and does not list Session credentials.
        assertEquals(List.of("Access/secret keys", "Default credentials"),
            Arrays.asList(new AwsParametersProviderConfiguration.AuthTypeListProvider().getPossibleValues(configuration)));
        Object[] regions = new AwsParametersProviderConfiguration.AwsRegionValuesProvider().getPossibleValues(configuration);
        // Regions come back already sorted and never include aws-global.
        assertArrayEquals(Arrays.stream(regions).sorted().toArray(), regions);
        assertFalse(Arrays.asList(regions).contains("aws-global"));
    }
}
