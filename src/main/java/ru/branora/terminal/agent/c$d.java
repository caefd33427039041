package ru.branora.terminal.agent;

/**
 * Stand-in for one of the program's string classes. The program's own strings are hidden, and
 * they stay hidden: this stand-in decodes nothing and hands back the text it is given.
 */
final class c$d {

    static String D(final String text) {
        return text;
    }
}
