package co.talvinia.cerberus.restmodel.account;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the auth service answers on a successful authentication: the access token it issued.
 */
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "accessToken" })))
public class AuthResponseModel {

    private String accessToken;

}
