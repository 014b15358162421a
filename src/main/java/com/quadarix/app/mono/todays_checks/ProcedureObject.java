/*
 * Serializable holder for a procedure's nome, icon and cont strings, set once in the constructor;
 * only nome has a getter.
 */
package com.quadarix.app.mono.todays_checks;

import java.io.Serializable;

public class ProcedureObject implements Serializable {
    private String cont, nome, icon;
    public ProcedureObject(String nome, String icon, String cont) {
        this.nome = nome;
        this.icon = icon;
        this.cont = cont;
    }
    public String getNome() {
        return nome;
    }
}
