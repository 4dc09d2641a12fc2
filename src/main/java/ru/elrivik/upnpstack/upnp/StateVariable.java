package ru.elrivik.upnpstack.upnp;

/**
 * A state variable of a service, known by its name.
 */
public class StateVariable {
    private final String name;

    public StateVariable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
