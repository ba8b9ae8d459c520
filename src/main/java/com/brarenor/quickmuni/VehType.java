/*
 * Kind of transit vehicle: either bus or train.
 */
package com.brarenor.quickmuni;

public enum VehType {
  BUS, TRAIN
};
