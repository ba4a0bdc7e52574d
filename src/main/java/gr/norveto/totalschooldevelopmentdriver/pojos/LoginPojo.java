package gr.norveto.totalschooldevelopmentdriver.pojos;

/**
 * Body of the unused login call.
 */
public class LoginPojo {
}
