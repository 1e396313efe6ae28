// Stands in for Cling's ActionInvocation: the type the app's callbacks take; the app reads nothing from it.
package org.fourthline.cling.model.action;

/**
 * This holds nothing, while Cling's ActionInvocation carries the action and its input and output
 * values.
 */
public class ActionInvocation {
}
