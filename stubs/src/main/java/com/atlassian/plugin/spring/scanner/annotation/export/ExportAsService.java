package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the Atlassian Spring Scanner annotation: the Jira stand-in makes each class that carries it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExportAsService {
}
