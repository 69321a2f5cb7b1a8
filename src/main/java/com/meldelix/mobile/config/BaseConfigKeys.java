/*
 * Empty abstract class with no members, so it cannot be instantiated.
 */
package com.meldelix.mobile.config;

public abstract class BaseConfigKeys
{
}
