package ru.branora.crypto;

/**
 * Stand-in for the outside library ru.branora.crypto, which no registry serves: the interface
 * that the shutdown hook checks with a() and closes with b(). Nothing in the program creates one
 * past its hidden calls.
 */
public interface a {

    boolean a();

    void b();
}
