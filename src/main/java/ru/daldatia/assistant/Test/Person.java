package ru.daldatia.assistant.Test;

/**
 * An item row of PersonAdapter: a name and an address.
 */
public class Person {
    private String name;
    private String address;

    public Person(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
