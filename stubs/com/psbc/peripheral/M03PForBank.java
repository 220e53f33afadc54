/*
 * Stand-in for the bank app's IC card base class, which the app hands in and no registry serves.
 * com.bravazo.peripheral.M03PForBank overrides nothing of it, so it holds no members.
 */
package com.psbc.peripheral;

public abstract class M03PForBank {
}
