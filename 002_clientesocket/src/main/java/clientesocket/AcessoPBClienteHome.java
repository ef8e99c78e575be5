/*
 * Declares an empty marker interface in the clientesocket package.
 */
package clientesocket;

public interface AcessoPBClienteHome {
}
