/*
 * Empty common supertype for result entities such as the speed result.
 */
package com.bravidor.speedtest.entity;

public abstract class BaseResultEntity {
}
