/*
 * Checks that constructRepoList throws on a bad repository entry even when it follows a good one,
 * and that the error message names the bad entry.
 */
package top.marchand.maven.artifact.resolver.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.Test;

public class ArtifactResolverUtilsTest {

    /**
     * A malformed entry, or one naming an unknown layout, fails with a message naming it.
     */
    @Test
    public void constructRepoListRejectsEntriesItCannotUse() {
        // Only the "default" layout is known. The session, resolver and handler manager stay null
        // because constructRepoList never uses them.
        ArtifactResolverUtils utils = new ArtifactResolverUtils(null, null, null,
                Collections.<String, ArtifactRepositoryLayout>singletonMap("default", new DefaultRepositoryLayout()),
                Collections.emptyList());
        // The first entry has no "::" separators at all. The second matches id::layout::url but
        // names a layout missing from the map.
        for (String entry : new String[] {"not-a-repository", "extra::unknown::file:///tmp/repo"}) {
            try {
                // The good entry comes first, so it is added before the bad one throws.
                utils.constructRepoList("good::default::file:///tmp/repo," + entry);
                fail(entry);
            } catch (MojoFailureException ex) {
                // The message doubles as the assertion text, so a failure shows what was reported.
                assertTrue(ex.getMessage(), ex.getMessage().contains(entry));
            }
        }
    }
}
