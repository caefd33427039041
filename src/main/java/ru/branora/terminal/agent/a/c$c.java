package ru.branora.terminal.agent.a;

/**
 * Stand-in for one of the program's string classes. The program's own strings are hidden, and
 * they stay hidden: this stand-in decodes nothing and hands back the text it is given.
 */
final class c$c {

    static String f(final String text) {
        return text;
    }
}
