/*
 * Checks that CatalogRequestFilter copies client connection details from the servlet request into
 * request-context properties. Before each test, setup builds a dependency injector from
 * DataCatalogModule using the schema registry supplied by DataCatalogTest. It then builds the
 * filter by hand with a MockAuthorizerClient. Each test stubs a GET request aimed at
 * TypesResource.getAllTagDefs, plants the mocked ResourceInfo and HttpServletRequest straight into
 * the filter's fields, runs filter, and verifies the properties set. One test supplies real values
 * and the other supplies nulls.
 */
package io.confluent.catalog.web.filters;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.netflix.governator.InjectorBuilder;
import com.netflix.governator.LifecycleInjector;
import com.netflix.governator.LifecycleInjectorCreator;

import io.confluent.catalog.DataCatalogConfig;
import io.confluent.catalog.DataCatalogModule;
import io.confluent.catalog.DataCatalogTest;
import io.confluent.catalog.client.MockAuthorizerClient;
import io.confluent.catalog.web.rest.resources.TypesResource;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.UriInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CatalogRequestFilterTest extends DataCatalogTest {

  /**
   * Rebuilt in setup before every test, so no state carries over between tests.
   */
  CatalogRequestFilter catalogRequestFilter;

  private LifecycleInjector injector;

  @Mock
  private ContainerRequestContext requestContext;
  @Mock
  private ResourceInfo resourceInfo;
  @Mock
  private HttpServletRequest httpServletRequest;

  @Before
  public void setup() throws Exception {
    // Clears the stubbing and recorded calls on the three mocks, so each verify sees only this
    // test's interactions.
    Mockito.reset(requestContext, resourceInfo, httpServletRequest);

    DataCatalogConfig dataCatalogConfig = new DataCatalogConfig(getSchemaRegistryProperties());
    injector = InjectorBuilder
        .fromModules(new DataCatalogModule(restApp.restApp.schemaRegistry(), dataCatalogConfig))
        .createInjector(new LifecycleInjectorCreator());
    // The filter is constructed directly rather than obtained from the injector. That is why the
    // tests below must assign resourceInfo and httpServletRequest themselves.
    catalogRequestFilter = new CatalogRequestFilter(
        restApp.restApp.schemaRegistry(), injector, new MockAuthorizerClient());
  }

  @Test
  public void testNonNullClientIpAndPortNumberSetProperty() throws IOException, NoSuchMethodException {
      when(requestContext.getMethod()).thenReturn("GET");
      UriInfo uriInfoMock = mock(UriInfo.class);
      when(requestContext.getUriInfo()).thenReturn(uriInfoMock);

      // Names a real resource method with two String parameters. getMethod throws
      // NoSuchMethodException if that signature is absent.
      Method method = TypesResource.class.getMethod("getAllTagDefs", String.class, String.class);

      when(resourceInfo.getResourceMethod()).thenReturn(method);
      Class userClass = TypesResource.class;
      when(resourceInfo.getResourceClass()).thenReturn(userClass);
      // The filter is created by hand, so nothing fills these fields. Without these assignments,
      // the filter would not see the stubbed request.
      catalogRequestFilter.resourceInfo = resourceInfo;
      when(httpServletRequest.getRemoteAddr()).thenReturn("245.228.229.121");
      when(httpServletRequest.getRemoteHost()).thenReturn("9443");
      catalogRequestFilter.httpServletRequest = httpServletRequest;
      catalogRequestFilter.filter(requestContext);

      // The remote address passes through unchanged, while the getRemoteHost value "9443" is
      // expected under CATALOG_PORT_NUMBER.
      verify(requestContext).setProperty("CATALOG_CLIENT_IP",
          "245.228.229.121");
      verify(requestContext).setProperty("CATALOG_PORT_NUMBER",
            "9443");

  }
  /**
   * Both request getters return null, covering a request with no known client address.
   */
  @Test
  public void testNullClientIpAndHostNumberSetProperty() throws IOException, NoSuchMethodException {
    when(requestContext.getMethod()).thenReturn("GET");
    UriInfo uriInfoMock = mock(UriInfo.class);
    when(requestContext.getUriInfo()).thenReturn(uriInfoMock);

    Method method = TypesResource.class.getMethod("getAllTagDefs", String.class, String.class);

    when(resourceInfo.getResourceMethod()).thenReturn(method);
    Class userClass = TypesResource.class;
    when(resourceInfo.getResourceClass()).thenReturn(userClass);
    catalogRequestFilter.resourceInfo = resourceInfo;
    when(httpServletRequest.getRemoteAddr()).thenReturn(null);
    when(httpServletRequest.getRemoteHost()).thenReturn(null);
    catalogRequestFilter.httpServletRequest = httpServletRequest;
    catalogRequestFilter.filter(requestContext);

    // Null values are expected to be passed straight through as property values rather than
    // skipped, so both setProperty calls must occur with null.
    verify(requestContext).setProperty("CATALOG_CLIENT_IP",
            null);
    verify(requestContext).setProperty("CATALOG_PORT_NUMBER",
            null);
  }

}
