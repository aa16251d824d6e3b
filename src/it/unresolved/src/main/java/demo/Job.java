/*
 * Defines an empty demo.Job class, so this project has a class to compile.
 */
package demo;

public class Job {
}
