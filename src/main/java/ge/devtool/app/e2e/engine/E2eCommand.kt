/*
 * Lets the engine package use the name of the shared sealed command class.
 */
package ge.devtool.app.e2e.engine

typealias E2eCommand = app.e2e.commands.E2eCommand
