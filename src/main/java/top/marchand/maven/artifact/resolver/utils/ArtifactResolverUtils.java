package top.marchand.maven.artifact.resolver.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.ProjectBuildingRequest;
import org.apache.maven.shared.artifact.DefaultArtifactCoordinate;
import org.apache.maven.shared.artifact.resolve.ArtifactResolver;
import org.apache.maven.shared.artifact.resolve.ArtifactResolverException;
import org.apache.maven.shared.dependencies.DefaultDependableCoordinate;

/**
 * Resolves artifacts through the session's resolver, from the pom's remote
 * repositories and those given as <code>id::layout::url</code> entries.
 */
public class ArtifactResolverUtils {

    private static final Pattern REPOSITORY = Pattern.compile("(.+)::(.+)::(.+)");

    private final MavenSession session;
    private final ArtifactResolver artifactResolver;
    private final ArtifactHandlerManager artifactHandlerManager;
    private final Map<String, ArtifactRepositoryLayout> repositoryLayouts;
    private final List<ArtifactRepository> repositories;

    /**
     * Create the utility.
     *
     * @param session the current session, whose building request is used
     * @param artifactResolver the resolver of artifacts
     * @param artifactHandlerManager gives the extension of each type
     * @param repositoryLayouts the known repository layouts, by name
     * @param pomRemoteRepositories the remote repositories of the pom
     */
    public ArtifactResolverUtils(MavenSession session, ArtifactResolver artifactResolver,
            ArtifactHandlerManager artifactHandlerManager, Map<String, ArtifactRepositoryLayout> repositoryLayouts,
            List<ArtifactRepository> pomRemoteRepositories) {
        this.session = session;
        this.artifactResolver = artifactResolver;
        this.artifactHandlerManager = artifactHandlerManager;
        this.repositoryLayouts = repositoryLayouts;
        this.repositories = new ArrayList<>(pomRemoteRepositories);
    }

    /**
     * Add the comma separated <code>id::layout::url</code> repositories to
     * those used to resolve artifacts. Null or empty adds nothing.
     *
     * @param remoteRepositories the repositories to add
     * @throws MojoFailureException if an entry is malformed or names an unknown layout
     */
    public void constructRepoList(String remoteRepositories) throws MojoFailureException {
        if (remoteRepositories == null || remoteRepositories.isEmpty()) {
            return;
        }
        ArtifactRepositoryPolicy policy = new ArtifactRepositoryPolicy(true,
                ArtifactRepositoryPolicy.UPDATE_POLICY_DAILY, ArtifactRepositoryPolicy.CHECKSUM_POLICY_WARN);
        for (String entry : remoteRepositories.split(",")) {
            Matcher m = REPOSITORY.matcher(entry.trim());
            if (!m.matches()) {
                throw new MojoFailureException("Invalid repository: " + entry + ", expected id::layout::url");
            }
            ArtifactRepositoryLayout layout = repositoryLayouts.get(m.group(2));
            if (layout == null) {
                throw new MojoFailureException("Unknown layout " + m.group(2) + " in repository: " + entry);
            }
            repositories.add(new MavenArtifactRepository(m.group(1), m.group(3), layout, policy, policy));
        }
    }

    /**
     * Resolve the coordinate from the local repository or the remote ones.
     *
     * @param coordinate the coordinate to resolve; no type means a jar
     * @return the resolved artifact, with its file
     * @throws ArtifactResolverException if the artifact can't be resolved
     */
    public Artifact resolveArtifact(DefaultDependableCoordinate coordinate) throws ArtifactResolverException {
        DefaultArtifactCoordinate artifact = new DefaultArtifactCoordinate();
        artifact.setGroupId(coordinate.getGroupId());
        artifact.setArtifactId(coordinate.getArtifactId());
        artifact.setVersion(coordinate.getVersion());
        artifact.setClassifier(coordinate.getClassifier());
        String type = coordinate.getType() == null ? "jar" : coordinate.getType();
        artifact.setExtension(artifactHandlerManager.getArtifactHandler(type).getExtension());

        ProjectBuildingRequest request = new DefaultProjectBuildingRequest(session.getProjectBuildingRequest());
        request.setRemoteRepositories(repositories);
        return artifactResolver.resolveArtifact(request, artifact).getArtifact();
    }
}
