/* Stand-in for the B4A runtime (own code): marks the project's activities. */
package anywheresoftware.b4a;

public interface B4AActivity {
}
