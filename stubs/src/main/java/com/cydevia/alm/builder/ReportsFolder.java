package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the builder service and its reports repository: the files under the folder named by
 * the system property com.cydevia.reports. The reports of a project or a project group are in the
 * folder named after its id; a location is a path relative to the reports folder.
 */
public final class ReportsFolder implements IBuilderService, IReportsRepository {
    public static final String REPORTS_FOLDER_PROPERTY = "com.cydevia.reports";

    @Override
    public IReportsRepository getReportsRepository() {
        return this;
    }

    @Override
    public IBuildArtifact getBuildArtifactForGroupEntity(IGroupEntity groupEntity) {
        return groupEntity::getId;
    }

    @Override
    public ILocation getArtifactReportsLocation(IBuildArtifact artifact) {
        return Location.getLocation(artifact.getGroupEntityId());
    }

    /** @throws java.io.FileNotFoundException when there is no such file */
    @Override
    public InputStream readFile(ILocation location) throws IOException {
        return new FileInputStream(new File(System.getProperty(REPORTS_FOLDER_PROPERTY, "."), location.getPath()));
    }
}
