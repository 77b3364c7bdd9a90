package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.model.IGroupEntity;

/**
 * Stand-in for the builder service.
 */
public interface IBuilderService {

    IReportsRepository getReportsRepository();

    IBuildArtifact getBuildArtifactForGroupEntity(IGroupEntity groupEntity);
}
