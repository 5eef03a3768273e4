/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.zenrovex.letstalkh;

public final class LetsTalkhApplication_ComponentTreeDeps {
}
