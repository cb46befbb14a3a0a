package com.atlassian.plugin.spring.scanner.annotation.imports;

/** Stand-in for the Atlassian Spring Scanner annotation: marks a component the host provides. */
public @interface ComponentImport {
}
