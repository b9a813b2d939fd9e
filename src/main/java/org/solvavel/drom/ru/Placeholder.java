/*
 * Empty class with no members beyond those inherited from Object.
 */
package org.solvavel.drom.ru;

class Placeholder extends Object {
}
