package escritorio;

/**
 * @see escritorio.ClasseAcessoPB
 */
public interface ClasseAcessoPBHome {

}
