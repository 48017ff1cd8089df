// Stand-in for the Corona engine's runtime handle (com.ansca.corona), handed to runtime listeners.
package com.ansca.corona;

public class CoronaRuntime {
}
