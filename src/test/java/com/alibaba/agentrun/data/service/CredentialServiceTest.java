package com.alibaba.agentrun.data.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.agentrun.StubPlatformTest;
import com.alibaba.agentrun.core.exception.ResourceAlreadyExistError;
import com.alibaba.agentrun.core.exception.ResourceNotExistError;
import com.alibaba.agentrun.core.model.credential.Credential;
import com.alibaba.agentrun.core.model.credential.CredentialCreateInput;
import com.alibaba.agentrun.core.model.credential.CredentialListInput;
import com.alibaba.agentrun.core.model.credential.CredentialUpdateInput;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tests the credential service, which is looked up by name. The tests cover create, lookup,
 * duplicate names, page-by-page listing, update with refresh, and delete. Credential services are
 * not used with try-with-resources here, so each test that cleans up calls delete itself.
 */
class CredentialServiceTest extends StubPlatformTest {

    private static CredentialCreateInput input(String name) {
        return CredentialCreateInput.builder().credentialName(name).description("first").build();
    }

    /**
     * Fetches one page of two credential names in server order; for example, page 2 holds the
     * third name.
     */
    private static List<String> page(int pageNumber) throws Exception {
        return CredentialService.list(CredentialListInput.builder().pageNumber(pageNumber).pageSize(2).build(), config)
                .stream().map(Credential::getCredentialName).collect(Collectors.toList());
    }

    @Test
    void createdCredentialIsFoundByNameAndItsNameIsTaken() throws Exception {
        String name = uniqueName("credential");
        CredentialService created = CredentialService.create(input(name), config);
        assertNotNull(created.getCredentialId());

        assertEquals(created.getCredentialId(), CredentialService.get(name, config).getCredentialId());
        // Creating the same name again is a 409, mapped to ResourceAlreadyExistError.
        assertThrows(ResourceAlreadyExistError.class, () -> CredentialService.create(input(name), config));
        created.delete();
    }

    @Test
    void listPagesThroughTheCredentials() throws Exception {
        // Fixed names that are never deleted; three items at two per page make pages of two and
        // one.
        for (String name : List.of("page-a", "page-b", "page-c")) {
            CredentialService.create(input(name), config);
        }
        assertEquals(List.of("page-a", "page-b"), page(1));
        assertEquals(List.of("page-c"), page(2));
    }

    @Test
    void updateRefreshAndDeleteActOnTheHeldCredential() throws Exception {
        String name = uniqueName("credential");
        CredentialService credential = CredentialService.create(input(name), config);
        credential.update(CredentialUpdateInput.builder().description("second").build());
        // update alone is not checked here; refresh must reload the held credential to show
        // "second".
        credential.refresh();
        assertEquals("second", credential.getCredential().getDescription());
        assertEquals("second", CredentialService.get(name, config).getCredential().getDescription());

        credential.delete();
        assertThrows(ResourceNotExistError.class, () -> CredentialService.get(name, config));
        // A service holding no credential rejects refresh with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new CredentialService(config, null).refresh());
    }
}
