package app;

// Callback invocado pelo backend Go quando o app precisa ser reiniciado.
public interface Reiniciador {
    /**
     * Called from the Go side. The MainActivity implementation moves to the UI thread before
     * acting.
     */
    void reiniciar();
}
