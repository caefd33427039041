package ru.branora.terminal.agent.c;

/**
 * Stand-in for one of the program's string classes. The program's own strings are hidden, and
 * they stay hidden: this stand-in decodes nothing and hands back the text it is given.
 */
final class a$b {

    static String Y(final String text) {
        return text;
    }
}
