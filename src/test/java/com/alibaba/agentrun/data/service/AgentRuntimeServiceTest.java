/*
 * Tests the agent-runtime service against the in-process platform. They cover ownership (close
 * deletes a runtime this code created but not one that getOrCreate only found), status moving from
 * CREATING to READY, update followed by refresh, filtered and unfiltered listing, lookup by id,
 * and delete with waiting. Each test uses unique names so it does not see other tests' runtimes
 * through name filters.
 */
package com.alibaba.agentrun.data.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.agentrun.StubPlatformTest;
import com.alibaba.agentrun.core.exception.ResourceNotExistError;
import com.alibaba.agentrun.core.model.Status;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntime;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeCreateInput;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeListInput;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeUpdateInput;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AgentRuntimeServiceTest extends StubPlatformTest {

    /**
     * Every runtime starts with description "first", so the update test can tell a change to
     * "second" apart.
     */
    private static AgentRuntimeCreateInput input(String name) {
        return AgentRuntimeCreateInput.builder().agentRuntimeName(name).description("first").build();
    }

    @Test
    void createdRuntimeBecomesReadyAndCloseDeletesIt() throws Exception {
        String id;
        try (AgentRuntimeService runtime = AgentRuntimeService.create(input(uniqueName("runtime")), config)) {
            id = runtime.getAgentRuntimeId();
            // Still CREATING right after create, which shows that create returns without waiting
            // for readiness.
            assertEquals(Status.CREATING, runtime.getStatus());
            runtime.waitUntilReadyOrFailed();
            assertEquals(Status.READY, runtime.getStatus());
        }
        // id is captured inside the block because the service is closed here; the 404 proves close
        // deleted the runtime.
        assertThrows(ResourceNotExistError.class, () -> AgentRuntimeService.get(id, config));
    }

    @Test
    void getOrCreateCreatesANewNameAndReturnsAnExistingOneWithoutOwningIt() throws Exception {
        String name = uniqueName("runtime");
        try (AgentRuntimeService created = AgentRuntimeService.getOrCreate(input(name), config)) {
            String id = created.getAgentRuntimeId();
            // The second call finds the runtime by name, so it returns the same id without
            // creating a new one.
            AgentRuntimeService existing = AgentRuntimeService.getOrCreate(input(name), config);
            assertEquals(id, existing.getAgentRuntimeId());

            // Closing the found instance must leave the runtime in place, as the get below
            // confirms.
            existing.close();
            assertEquals(id, AgentRuntimeService.get(id, config).getAgentRuntimeId());
        }
        // Only after the creating instance closes does the name-filtered list come back empty.
        assertTrue(AgentRuntimeService.list(AgentRuntimeListInput.builder().agentRuntimeName(name).build(), config)
                .isEmpty());
    }

    @Test
    void updateChangesTheDescriptionThatRefreshReadsBack() throws Exception {
        try (AgentRuntimeService runtime = AgentRuntimeService.create(input(uniqueName("runtime")), config)) {
            runtime.update(AgentRuntimeUpdateInput.builder().description("second").build());
            // refresh rereads the held runtime, and a fresh get confirms the server stored the
            // change.
            assertEquals("second", runtime.refresh().getDescription());
            assertEquals("second", AgentRuntimeService.get(runtime.getAgentRuntimeId(), config).getDescription());
        }
    }

    @Test
    void listFiltersByNameAndGetFindsById() throws Exception {
        String name = uniqueName("runtime");
        try (AgentRuntimeService runtime = AgentRuntimeService.create(input(name), config);
                AgentRuntimeService other = AgentRuntimeService.create(input(uniqueName("runtime")), config)) {
            List<AgentRuntime> named =
                    AgentRuntimeService.list(AgentRuntimeListInput.builder().agentRuntimeName(name).build(), config);
            // Two runtimes exist but only one carries this unique name, so the filter returns
            // exactly one.
            assertEquals(1, named.size());
            assertEquals(runtime.getAgentRuntimeId(), named.get(0).getAgentRuntimeId());

            List<String> all = AgentRuntimeService.list(null, config).stream()
                    .map(AgentRuntime::getAgentRuntimeId).collect(Collectors.toList());
            // containsAll and not equality, because runtimes left by other tests may also be
            // listed; the list is printed on failure.
            assertTrue(all.containsAll(List.of(runtime.getAgentRuntimeId(), other.getAgentRuntimeId())), all.toString());

            assertEquals(name, AgentRuntimeService.get(runtime.getAgentRuntimeId(), config).getAgentRuntimeName());
        }
        // An id that was never created maps the 404 to ResourceNotExistError.
        assertThrows(ResourceNotExistError.class, () -> AgentRuntimeService.get("no-such-runtime", config));
    }

    @Test
    void deleteAndWaitUntilFinishedReturnsOnceTheRuntimeIsGone() throws Exception {
        AgentRuntimeService runtime = AgentRuntimeService.create(input(uniqueName("runtime")), config);
        // The arguments 3 and 10 are passed through as given; once this returns, get must report
        // the runtime gone.
        runtime.deleteAndWaitUntilFinished(3, 10);
        assertThrows(ResourceNotExistError.class, () -> AgentRuntimeService.get(runtime.getAgentRuntimeId(), config));
    }
}
