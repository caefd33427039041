package ru.branora.terminal.agent;

/**
 * The part that the shutdown hook ({@link AgentThread}) is built with. The first commit shows no
 * member of it in use, so it has none.
 */
final class k {
}
