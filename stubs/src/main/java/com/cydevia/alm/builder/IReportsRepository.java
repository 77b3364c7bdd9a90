package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the repository of build reports.
 */
public interface IReportsRepository {

    ILocation getArtifactReportsLocation(IBuildArtifact artifact);

    InputStream readFile(ILocation location) throws IOException;
}
