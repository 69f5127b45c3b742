/*
 * Declares an empty interface, annotated as internal API, with no members.
 */
package net.dornedor;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public interface ReplayBreadcrumbConverter {}
